#!/bin/sh
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the
# class path (target/classes) and links the app's resources with theirs by aapt.
set -e
cd target
mkdir -p classes gen
res="" pkgs=""
for aar in aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $d/res"
  fi
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I android-14.jar -J gen -F sekolahbaru.ap_ --extra-packages "${pkgs#:}"
javac -nowarn -d classes $(find gen -name R.java)
