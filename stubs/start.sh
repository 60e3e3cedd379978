#!/usr/bin/env bash
# Starts the stand-in servers (API server, file store, account server and paired PC; see
# stubs/server) for running and testing the app here, in the background. Run from anywhere.
# Makes target/stubs/: gson, compiled classes, server.jks (self-signed, every name in stubs/hosts)
# and truststore.jks (the JDK's CAs plus that certificate; password changeit).
set -euo pipefail
root="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
out="$root/target/stubs"
# STUBS_RUN_DIR (default target/stubs) holds the classes, log and pid of this run.
run="${STUBS_RUN_DIR:-$out}"
mkdir -p "$out/lib" "$run"

# A server already started from here is stopped first, so every start begins from the seed.
bash "$root/stubs/stop.sh"

gson="$out/lib/gson-2.8.5.jar"
if [ ! -f "$gson" ]; then
  (cd "$out" && mvn -q -B dependency:copy -Dartifact=com.google.code.gson:gson:2.8.5 -DoutputDirectory="$out/lib")
fi

rm -rf "$run/classes"
javac -nowarn -encoding UTF-8 -cp "$gson" -d "$run/classes" $(find "$root/stubs/server" -name '*.java')

if [ ! -f "$out/server.jks" ]; then
  rm -f "$out/truststore.jks"
  san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$root/stubs/hosts")
  keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=cloud.cloudapp.example" \
    -ext "SAN=${san}ip:127.0.0.1" -keystore "$out/server.jks" -storepass changeit -keypass changeit >/dev/null
fi
if [ ! -f "$out/truststore.jks" ]; then
  cacerts="$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/lib/security/cacerts"
  [ -f "$cacerts" ] && cp -L "$cacerts" "$out/truststore.jks" && chmod u+w "$out/truststore.jks"
  keytool -exportcert -rfc -alias stubserver -keystore "$out/server.jks" -storepass changeit -file "$out/server.crt"
  keytool -importcert -noprompt -alias stubserver -file "$out/server.crt" -keystore "$out/truststore.jks" \
    -storepass changeit >/dev/null
fi

nohup java -Djava.awt.headless=true -cp "$run/classes:$gson" stubserver.StubServer "$root" >"$run/server.log" 2>&1 &
echo $! >"$run/server.pid"
for _ in $(seq 60); do
  if grep -q '^READY' "$run/server.log"; then
    echo "stub servers running (pid $(cat "$run/server.pid")): $(grep '^READY' "$run/server.log")"
    exit 0
  fi
  kill -0 "$(cat "$run/server.pid")" 2>/dev/null || break
  sleep 0.5
done
echo "stub servers did not start; see $run/server.log:" >&2
tail -n 20 "$run/server.log" >&2
bash "$root/stubs/stop.sh"
exit 1
