#!/bin/bash
# Runs a command on a private test LAN of its own: a new user and network namespace (unshare -rn)
# with loopback up and a veth pair whose end lan0 holds this test host's private IPv4 address and
# its broadcast. Programs started there see that address on a non-loopback interface and reach
# each other over it, broadcasts included; nothing leaves the namespace.
# Use: scripts/lan.sh COMMAND [ARGS...]
set -euo pipefail
if [ "${1:-}" != --in-namespace ]; then
  exec unshare -rn "$0" --in-namespace "$@"
fi
shift
ip link set lo up
ip link add lan0 type veth peer name lan1
ip link set lan0 up
ip link set lan1 up
ip addr add 10.52.0.1/24 brd + dev lan0
exec "$@"
