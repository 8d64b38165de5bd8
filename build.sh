#!/bin/bash
# Builds from a clean checkout and runs the tests; extra arguments go to `mvn test`.
set -e
cd "$(dirname "$0")"
mkdir -p target/aar
for a in androidx.core:core:1.13.1 androidx.test:monitor:1.8.0; do
  mvn -q -B dependency:copy -Dartifact=$a:aar -DoutputDirectory=target/aar
done
for n in core monitor; do unzip -qop target/aar/$n-*.aar classes.jar > target/aar/$n.jar; done
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_
mvn -B -ntp test "$@"
