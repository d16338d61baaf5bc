#!/bin/sh
# Stand-in for the camera device: makes a network namespace joined to this machine by a veth pair,
# runs Device.java in it and removes the namespace when it ends (as root). The device answers at
# 10.77.0.2; run the app with -Dip_addr=10.77.0.2 and the same port.
# usage: stubs/device/run.sh [port] [ssid] [password]   (then type PLAY, PAUS or PHOT)
NS=ivideo-device
cleanup() {
	ip netns del $NS 2>/dev/null
	ip link del veth-ivideo 2>/dev/null
	true
}
cleanup
trap cleanup EXIT INT TERM
set -e
ip netns add $NS
ip link add veth-ivideo type veth peer name veth-device
ip link set veth-device netns $NS
ip addr add 10.77.0.1/24 dev veth-ivideo
ip link set veth-ivideo up
ip netns exec $NS ip addr add 10.77.0.2/24 dev veth-device
ip netns exec $NS ip link set veth-device up
ip netns exec $NS ip link set lo up
ip netns exec $NS java "$(dirname "$0")/Device.java" "$@"
