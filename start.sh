#!/usr/bin/env bash
# Starts GeoVTag in MicroEmulator's window on its JAD, with the stand-ins named in the README: the
# Bluetooth GPS receiver (which hosts the Bluetooth emulator), the tag server and ALSA's null sound
# device. Builds the jar first if needed; stops the stand-ins when the window closes.
set -e
cd "$(dirname "$0")"
if [ ! -f target/GeoVTag.jar ] || [ -n "$(find src pom.xml -newer target/GeoVTag.jar | head -n 1)" ]; then
  mvn -q package -DskipTests
fi
[ target/classpath.txt -nt pom.xml ] && [ target/classpath.txt -nt start.sh ] || mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/classpath.txt
cp=$(cat target/classpath.txt)
phone="$HOME/.microemulator"
mkdir -p "$phone/filesystem/c" "$phone/filesystem/e"
port=$(sed -n 's|^url: http://localhost:\([0-9]*\)/.*|\1|p' target/GeoVTag.jad)

java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true -Dbluecove.deviceAddress=0B10000000AA \
  -Dbluecove.emulator.properties=stubs/bluecove.emulator.properties -cp "$cp" stubs/GpsReceiver.java stubs/walk.nmea &
gps=$!
java stubs/TagServer.java "$port" "$phone/server-tags.txt" &
server=$!
trap 'kill $gps $server 2>/dev/null' EXIT
for i in $(seq 60); do (exec 3<>/dev/tcp/localhost/8090) 2>/dev/null && break; sleep 0.5; done

ALSA_CONFIG_PATH="/usr/share/alsa/alsa.conf:$PWD/stubs/alsa-null.conf" \
  java -Dbluecove.stack=emulator -Dfile.encoding=UTF-8 -cp "$cp" org.microemu.app.Main \
  --impl org.microemu.cldc.file.FileSystem target/GeoVTag.jad
