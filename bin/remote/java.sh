#!/usr/bin/env bash
# Runs a main class of the program bin/install-remote puts in test/, the way bin/run does here:
# Spark in local mode with Java 17's flags. Use (from the remote scripts beside it): bash java.sh <main class> [args...]
set -euo pipefail
cd "$(dirname "$0")"
export SPARK_LOCAL_IP=${SPARK_LOCAL_IP:-127.0.0.1}
exec java -Xmx${RUN_MEMORY:-2g} -Dfile.encoding=UTF-8 \
  --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.lang.invoke=ALL-UNNAMED \
  --add-opens java.base/java.lang.reflect=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED \
  --add-opens java.base/java.net=ALL-UNNAMED --add-opens java.base/java.nio=ALL-UNNAMED \
  --add-opens java.base/java.util=ALL-UNNAMED --add-opens java.base/java.util.concurrent=ALL-UNNAMED \
  --add-opens java.base/java.util.concurrent.atomic=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED \
  --add-opens java.base/sun.nio.cs=ALL-UNNAMED --add-opens java.base/sun.security.action=ALL-UNNAMED \
  --add-opens java.base/sun.util.calendar=ALL-UNNAMED --add-exports java.base/jdk.internal.misc=ALL-UNNAMED \
  -Dspark.master=local[2] -Dspark.ui.enabled=false -Dspark.locality.wait=0 \
  -cp test/places.jar:test/places-big.jar "$@"
