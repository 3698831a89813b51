#!/usr/bin/env bash
# The report satellite of a datacenter (config reports.remote.script): CampaignOfflineReportWithMessaging runs it over
# SSH in the remote user's home as `bash satellite.sh master_host port`; the Satellite connects back to the master,
# works on what it is sent and ends on the master's close. It runs the program bin/install-remote puts in test/;
# its output goes to satellite.log beside this script.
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
  -cp test/places.jar:test/places-big.jar ai.hybrid.reports.Satellite "$@" >> satellite.log 2>&1 < /dev/null
