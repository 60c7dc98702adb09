#!/usr/bin/env bash
# Stand-in for the phone's Wi-Fi LAN and the provider's side of it, all on this machine.
# Usage (as root): bash stubs/lan.sh COMMAND [ARGS...]
#
# Builds the project and resolves what it needs first, then runs COMMAND inside an isolated network
# namespace "the phone": loopback and wlan0 (10.77.0.2/29). The other end of wlan0 is a second
# namespace, "the gateway" (10.77.0.1, the phone's default route), the one other LAN host. The
# provider's servers (stubs/servers: the HTTPS backend, the SMTP relay, the FTP server) run on the
# gateway, and stubs/hosts names them there. The gateway forwards nothing, so no code path inside
# reaches another network.
set -euo pipefail
cd "$(dirname "$0")/.."
[ $# -gt 0 ] || { echo "usage: bash stubs/lan.sh COMMAND [ARGS...]" >&2; exit 2; }

lan=target/lan
surefire=$(grep -A1 '<artifactId>maven-surefire-plugin' pom.xml | sed -n 's:.*<version>\(.*\)</version>.*:\1:p')

# 1. Online: compile, resolve the test class path and surefire's JUnit 4 provider for the offline run.
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=$lan/classpath
mvn -B -q dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:$surefire
mvn -B -q surefire:help >/dev/null

# 2. The backend's key pair and the truststore the app's JVM is given (pom: javax.net.ssl.trustStore).
if [ ! -f $lan/truststore.p12 ]; then
  keytool -genkeypair -noprompt -keystore $lan/backend.p12 -storetype PKCS12 -storepass changeit \
    -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=provider.example \
    -ext SAN=dns:provider.example,dns:isp.example,dns:diagnostics.example,dns:relay.example,dns:ftp.isp.example
  keytool -exportcert -keystore $lan/backend.p12 -storepass changeit -alias backend -file $lan/backend.crt
  keytool -importcert -noprompt -keystore $lan/truststore.p12 -storetype PKCS12 -storepass changeit \
    -alias backend -file $lan/backend.crt
fi
# The servers' data, which tests may change for a run: a fresh copy each time.
rm -rf $lan/mail
cp stubs/backend/customers stubs/backend/confs.json stubs/backend/mail-accounts $lan/

# 3. The two hosts and the cable between them.
phone=dg-phone-$$
gateway=dg-gw-$$
cleanup() {
  if [ -n "${servers:-}" ]; then
    kill "$servers" 2>/dev/null || true
    wait "$servers" 2>/dev/null || true
  fi
  ip netns del $phone 2>/dev/null || true
  rm -rf /etc/netns/$phone
  ip netns del $gateway 2>/dev/null || true
}
trap cleanup EXIT
ip netns add $phone
# The phone's DNS server is the gateway, as DHCP gives it; none listens there, so a lookup by a
# command the app runs (e.g. route) fails at once instead of timing out (ip netns exec mounts this).
mkdir -p /etc/netns/$phone
echo "nameserver 10.77.0.1" > /etc/netns/$phone/resolv.conf
ip netns add $gateway
ip link add dgp$$ type veth peer name dgg$$
ip link set dgp$$ netns $phone
ip link set dgg$$ netns $gateway
ip -n $phone link set dgp$$ name wlan0
ip -n $gateway link set dgg$$ name eth0
ip -n $phone addr add 10.77.0.2/29 dev wlan0
ip -n $gateway addr add 10.77.0.1/29 dev eth0
for ns in $phone $gateway; do
  ip -n $ns link set lo up
done
# The gateway's MAC has a known vendor prefix (B827EB, Raspberry Pi, in vendors.db); it differs from
# the BSSID the tests give the Wi-Fi (AppTestCase.joinWifi).
ip -n $gateway link set eth0 address b8:27:eb:00:77:01
ip -n $phone link set wlan0 up
ip -n $gateway link set eth0 up
ip -n $phone route add default via 10.77.0.1
# The Wi-Fi link's speed, both ways: a speed test moves a bounded volume.
ip netns exec $phone tc qdisc add dev wlan0 root tbf rate 100mbit burst 64kb latency 50ms
ip netns exec $gateway tc qdisc add dev eth0 root tbf rate 100mbit burst 64kb latency 50ms

# 4. The provider's servers on the gateway; wait until they answer.
: > $lan/servers.log
ip netns exec $gateway java -cp "target/test-classes:target/classes:$(cat $lan/classpath)" \
  servers.LanServers "$lan" > $lan/servers.log 2>&1 &
servers=$!
for _ in $(seq 1 600); do
  grep -q "^ready" $lan/servers.log && break
  kill -0 $servers 2>/dev/null || { cat $lan/servers.log >&2; exit 1; }
  sleep 0.2
done
grep -q "^ready" $lan/servers.log || { cat $lan/servers.log >&2; echo "servers did not start" >&2; exit 1; }

# 5. The command, on the phone.
set +e
ip netns exec $phone "$@"
status=$?
set -e
exit $status
