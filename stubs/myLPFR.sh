#!/bin/sh
# Stand-in for the application that the updater restarts: it only writes the folder
# it was started in to the file "started" beside this script.
pwd > "$(dirname "$0")/started"
