#!/usr/bin/env bash
# Starts the stand-in server from stubs/server, then the game in MicroEmulator's window on the
# 240x240 handset device from stubs/device. Needs a display (e.g. Xvfb and DISPLAY=:99).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
python3 stubs/server/server.py 8766 &
server=$!
trap 'kill $server' EXIT
java -cp "$(cat target/classpath.txt):target/classes:stubs/device" org.microemu.app.Main \
    --device handset240/device.xml game.AppTetris --propertiesjad src/main/resources/AppTetris.jad
