#!/bin/sh
# Builds the sample teams' archives into stubs/teams/build/: python.zip with agent.py (also the
# c_sharp team's executable, its shebang standing in for a .NET build) and java.jar, which holds
# only lib/sample.jar, where SampleAgent is.
set -e
cd "$(dirname "$0")"
rm -rf build
mkdir -p build/classes build/nested/lib
javac -d build/classes SampleAgent.java
jar cf build/nested/lib/sample.jar -C build/classes .
jar cf build/java.jar -C build/nested lib
zip -q -j build/python.zip agent.py
