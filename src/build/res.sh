#!/bin/bash
# Called by Maven with the path of every AAR: puts their classes into target/classes, then makes
# R (for the app and each AAR's package) and target/resources.ap_ with Debian's aapt.
set -e
rm -rf target/aar target/r && mkdir -p target/aar target/r
res=() packages=()
for aar in "$@"; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$dir/res" ]; then
    # aapt 1 knows no <id name="…"/> shorthand.
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/resources.ap_
javac -nowarn -d target/classes $(find target/r -name R.java)
