#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each AAR's classes into the build's class folders and
# write the library's R class from its R.txt, with ids unique across the libraries.
set -euo pipefail
target=$1
gen=$target/generated-sources/aar-r
mkdir -p "$gen" "$target/classes" "$target/test-classes"
n=0
for scope in main test; do
  out=$target/classes; [ "$scope" = test ] && out=$target/test-classes
  for aar in "$target"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aars/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ "$scope" = main ] && [ -s "$dir/R.txt" ] || continue
    n=$((n + 1))
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    mkdir -p "$gen/${pkg//.//}"
    sort -k2,2 -s "$dir/R.txt" | awk -v pkg="$pkg" -v base=$((0x7f200000 + n * 0x1000)) '
      BEGIN { print "package " pkg ";\npublic final class R {" }
      $2 != type { if (type != "") print "  }"; type = $2; print "  public static final class " type " {" }
      $1 == "int[]" { v = $0; sub(/^[^{]*/, "", v); print "    public static int[] " $3 " = " v ";"; next }
      $2 == "styleable" { print "    public static int " $3 " = " $4 ";"; next }
      { printf "    public static int %s = 0x%x;\n", $3, base + NR }
      END { if (type != "") print "  }"; print "}" }' > "$gen/${pkg//.//}/R.java"
  done
done
