#!/usr/bin/env bash
# Two network namespaces joined by a veth pair, for running two MiviVia endpoints on one host.
# NetworkMonitor leaves loopback out of a signet, so each endpoint needs its own non-loopback
# address: 10.77.0.1 in ns "mvA", 10.77.0.2 in ns "mvB". Needs root (or CAP_NET_ADMIN).
#   .ci/netns.sh up      create (idempotent)
#   .ci/netns.sh down    remove
# TransporterTest (002_io/src/test) sets up namespaces of its own the same way.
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

"${1:-up}"
