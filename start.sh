#!/usr/bin/env bash
# Starts a MIDlet of the suite in MicroEmulator's window.
#   ./start.sh           the editor (app.files.Main), with the translation stand-in
#                        (stubs/TranslateStub.java) on port $TRANSLATE_PORT (18080)
#   ./start.sh example   the kit's example game, with the properties in example.jad
# The phone's file system is phone/.microemulator/filesystem/: its folder E: is the root E:/.
set -e
cd "$(dirname "$0")"
[ -f target/langeditor.jar ] || mvn -q package -DskipTests
mkdir -p "phone/.microemulator/filesystem/E:/Download"
host="target/lib/microemulator-2.0.4.jar:target/lib/microemu-jsr-75-2.0.4.jar:target/langeditor.jar"
if [ "$1" = example ]; then
  exec java -Duser.home="$PWD/phone" -cp "$host" org.microemu.app.Main \
    --propertiesjad example.jad example.ExampleGame
fi
port=${TRANSLATE_PORT:-18080}
java stubs/TranslateStub.java "$port" &
stub=$!
trap 'kill $stub' EXIT
java -Duser.home="$PWD/phone" -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
  -cp "$host" org.microemu.app.Main app.files.Main
