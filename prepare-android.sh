#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support aars that Maven copied to
# target/aars, then lets aapt make R.java and the resources apk from src/main/res and the manifest.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r $t/tmp
for aar in $t/aars/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "$t/aar/$name" && mkdir -p "$t/aar/$name"
    unzip -qo "$aar" -d "$t/aar/$name"
    case "$name" in
        monitor|espresso-idling-resource) dest=$t/test-classes ;;
        *) dest=$t/classes ;;
    esac
    [ -f "$t/aar/$name/classes.jar" ] && unzip -qo "$t/aar/$name/classes.jar" -d "$dest"
done
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.recyclerview \
    -S src/main/res -S $t/aar/recyclerview-v7/res \
    -M src/main/AndroidManifest.xml -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_
