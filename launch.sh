#!/usr/bin/env bash
# Starts the launcher (stubs/ kd.bos.launcher.Launcher) on the built modules: ./launch.sh <data.sql> "<command>" ...
# Build first: mvn -q install -DskipTests. Settings go in JAVA_OPTS, e.g. JAVA_OPTS="-Dkd.org.id=100".
cd "$(dirname "$0")"
H2=$(find ~/.m2/repository/com/h2database/h2/2.2.224 -name 'h2-*.jar' | head -1)
CP=stubs/target/classes:001_business/target/classes:002_opplugin/target/classes:003_report/target/classes:$H2
exec java $JAVA_OPTS -cp "$CP" kd.bos.launcher.Launcher "$@"
