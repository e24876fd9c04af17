#!/bin/sh
# Run by the Maven build in target/: installs Debian's aapt and framework-res when missing, unpacks
# each AAR into its own folder, puts its classes on the main or test class path and makes R (the
# app's and each library's) with aapt.
set -e
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FW" ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip
fi
RES=""
PKGS=""
for kind in main test; do
  out=classes
  if [ $kind = test ]; then out=test-classes; fi
  mkdir -p $out
  for aar in aar-files/$kind/*.aar; do
    if [ ! -f "$aar" ]; then continue; fi
    dir=aar-files/$kind/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d $out; fi
    done
    if [ $kind = main ] && [ -d "$dir/res" ]; then
      RES="$RES -S $dir/res"
      PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
  done
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I "$FW" -S ../src/main/res $RES \
  --extra-packages "$(echo "$PKGS" | cut -c2-)" -J generated-sources/r -F app689611.ap_
