#!/usr/bin/env bash
# The report satellite of a datacenter (config reports.remote.script): CampaignOfflineReportWithMessaging runs it over
# SSH in the remote user's home as `bash satellite.sh master_host port`; the Satellite connects back to the master,
# works on what it is sent and ends on the master's close. It runs the program bin/install-remote puts in test/;
# its output goes to satellite.log beside this script.
set -euo pipefail
cd "$(dirname "$0")"
exec bash java.sh ai.hybrid.reports.Satellite "$@" >> satellite.log 2>&1 < /dev/null
