#!/usr/bin/env bash
# Two network namespaces joined by a veth pair, for running two MiviVia endpoints on one host.
# NetworkMonitor leaves loopback out of a signet, so each endpoint needs its own non-loopback
# address: 10.77.0.1 in ns "mvA", 10.77.0.2 in ns "mvB". Needs root (or CAP_NET_ADMIN).
#   .ci/netns.sh up      create (idempotent)
#   .ci/netns.sh down    remove
#   .ci/netns.sh job     create, run .ci/TransporterJob.java in both, remove
# The job needs the compiled classes: CLASSES (default 002_io/target/classes) plus the
# dependency classpath in CP (default: mvn dependency:build-classpath).
set -euo pipefail
cd "$(dirname "$0")/.."
A=mvA B=mvB

up() {
    ip netns list | grep -qw "$A" || ip netns add "$A"
    ip netns list | grep -qw "$B" || ip netns add "$B"
    if ! ip -n "$A" link show vethA >/dev/null 2>&1; then
        ip link add vethA netns "$A" type veth peer name vethB netns "$B"
        ip -n "$A" addr add 10.77.0.1/24 dev vethA
        ip -n "$B" addr add 10.77.0.2/24 dev vethB
    fi
    for ns in "$A" "$B"; do ip -n "$ns" link set lo up; done
    ip -n "$A" link set vethA up
    ip -n "$B" link set vethB up
    ip -n "$A" -br addr show vethA
}

down() {
    ip netns del "$A" 2>/dev/null || true
    ip netns del "$B" 2>/dev/null || true
}

job() {
    up
    trap down EXIT
    JAVA_HOME="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25* | head -1)}"
    CLASSES="${CLASSES:-002_io/target/classes}"
    CP="${CP:-$(cd 002_io && mvn -q -B -ntp dependency:build-classpath -Dmdep.outputFile=/dev/stdout)}"
    work="$(mktemp -d)"
    run() { # ns name basePort
        ip netns exec "$1" "$JAVA_HOME/bin/java" -Duser.home="$work/$2" -cp "$CLASSES:$CP" \
            .ci/TransporterJob.java "$2" "$3" "$work" >"$work/$2.log" 2>&1
    }
    run "$A" a 42700 & pa=$!
    run "$B" b 42720 & pb=$!
    rc=0
    wait "$pa" || rc=1
    wait "$pb" || rc=1
    tail -n 5 "$work/a.log" "$work/b.log"
    exit "$rc"
}

"${1:-job}"
