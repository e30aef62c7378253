#!/bin/sh
# Maven, with the classes.jar of the AARs that the build uses unpacked first (Maven leaves an AAR off
# the class path; pom.xml takes these jars from build/aar).
set -e
cd "$(dirname "$0")"
for artifact in androidx.core:core:1.13.1 androidx.test:monitor:1.8.0; do
  name=$(echo "$artifact" | cut -d: -f2)
  if [ ! -f "build/aar/$name/classes.jar" ]; then
    mvn -q dependency:copy -Dartifact="$artifact:aar" -DoutputDirectory=build/aar -Dmdep.stripVersion=true
    mkdir -p "build/aar/$name"
    (cd "build/aar/$name" && jar xf "../$name.aar" classes.jar)
  fi
done
exec mvn "$@"
