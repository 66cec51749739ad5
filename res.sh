#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (and target/aar-test), puts their classes on the
# class path and makes R and target/resources.ap_ from src/main/res and theirs with Debian's aapt.
set -e
cd target
res=(-S ../src/main/res) pkgs=()
for aar in aar/*.aar aar-test/*.aar; do
  [ -e "$aar" ] || continue
  out=unpacked/$(basename "$aar" .aar); classes=classes
  [[ $aar == aar-test/* ]] && classes=test-classes
  rm -rf "$out"; mkdir -p "$out" "$classes"; unzip -qo "$aar" -d "$out"
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"; done
  [[ $classes == test-classes ]] && continue
  if [ -d "$out/res" ]; then
    find "$out/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name=#<item type="id" name=#g; s#</id>#</item>#g' {} +
    res+=(-S "$out/res")
  fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$out/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/r -F resources.ap_
