#!/usr/bin/env bash
# The upload script of a datacenter (config upload_visitor_places.script): AudienceSupply.saveInAllDatacenters runs it
# over SSH in the remote user's home as `bash upload.sh file_in_hdfs audience_id`; it appends that audience to every
# visitor of the file in this datacenter's Aerospike. It runs the program bin/install-remote puts in test/.
set -euo pipefail
cd "$(dirname "$0")"
exec java -Xmx${RUN_MEMORY:-2g} -Dfile.encoding=UTF-8 \
  --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.lang.invoke=ALL-UNNAMED \
  --add-opens java.base/java.lang.reflect=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED \
  --add-opens java.base/java.net=ALL-UNNAMED --add-opens java.base/java.nio=ALL-UNNAMED \
  --add-opens java.base/java.util=ALL-UNNAMED --add-opens java.base/java.util.concurrent=ALL-UNNAMED \
  --add-opens java.base/java.util.concurrent.atomic=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED \
  --add-opens java.base/sun.nio.cs=ALL-UNNAMED --add-opens java.base/sun.security.action=ALL-UNNAMED \
  --add-opens java.base/sun.util.calendar=ALL-UNNAMED --add-exports java.base/jdk.internal.misc=ALL-UNNAMED \
  -Dspark.master=local[2] -Dspark.ui.enabled=false \
  -cp test/places.jar:test/places-big.jar ai.hybrid.places.AudienceSupply "$@"
