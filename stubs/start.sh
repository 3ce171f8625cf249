#!/usr/bin/env bash
# Builds and starts the stand-in server in run/ with CustomTrees and the vystorm_core replacement (full mode).
# "lite" leaves vystorm_core out (Lite mode); "coreprotect" adds the CoreProtect stand-in. Console lines come from stdin.
set -euo pipefail
cd "$(dirname "$0")/.."
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-*)}
mvn -B -q install -DskipTests >&2
mkdir -p run/plugins
rm -f run/plugins/*.jar
cp target/CustomTrees.jar run/plugins/
[[ " $* " == *" lite "* ]] || cp stubs/vystorm_core/target/vystorm_core.jar run/plugins/
[[ " $* " != *" coreprotect "* ]] || cp stubs/coreprotect/target/CoreProtect.jar run/plugins/
exec "$JAVA_HOME/bin/java" -jar stubs/paper/target/paper-standin-1.53.0.jar run
