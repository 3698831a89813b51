#!/usr/bin/env bash
# The upload script of a datacenter (config upload_visitor_places.script): AudienceSupply.saveInAllDatacenters runs it
# over SSH in the remote user's home as `bash upload.sh file_in_hdfs audience_id`; it appends that audience to every
# visitor of the file in this datacenter's Aerospike. It runs the program bin/install-remote puts in test/.
set -euo pipefail
cd "$(dirname "$0")"
exec bash java.sh ai.hybrid.places.AudienceSupply "$@"
