#!/bin/sh
# Builds the role manager if needed and runs the example (the LWI runtime's part):
#   sample/example.sh PROPERTIES COMMAND [ARGS]
set -e
cd "$(dirname "$0")/.."
if [ ! -f target/classpath.txt ] || [ -n "$(find src pom.xml -newer target/classpath.txt -print -quit)" ]; then
    mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt >&2
fi
exec java --add-exports java.naming/com.sun.jndi.ldap=ALL-UNNAMED \
    -cp "target/classes:$(cat target/classpath.txt)" com.ibm.lwi.example.RoleManagerExample "$@"
