#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin): unpacks the AARs that maven-dependency-plugin copied
# to target/aar onto the class path, then makes R.java and the resources apk with Debian's aapt.
set -e
cd "$(dirname "$0")"
res=() packages=()
for aar in target/aar/*.aar; do
  name=target/aar/$(basename "$aar" .aar)
  case $name in target/aar/androidx.*) out=target/test-classes ;; *) out=target/classes ;; esac
  mkdir -p "$out"
  unzip -qo "$aar" -d "$name"
  unzip -qo "$name/classes.jar" -d "$out"
  if [ -n "$(ls -A "$name/res" 2>/dev/null)" ]; then
    res+=(-S "$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$name/AndroidManifest.xml")")
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/generated-sources/r -F target/resources.apk
