#!/usr/bin/env python3
"""Build step run by Maven (generate-sources), from the project root.

1. Unpacks each AAR's classes.jar (target/aars, copied there by maven-dependency-plugin)
   into target/classes, or target/test-classes for test-only AARs.
2. Runs Debian's aapt on src/main/res: R.java for the manifest package and the packages
   that read it under their own name, and target/res.apk, which Robolectric loads.
3. Writes the libraries' R classes from each AAR's R.txt (Debian's aapt can't read their res/).
4. Copies src/main/java, less the files named in build/left-out.txt, to target/src-main,
   the source root that Kotlin and javac compile.
5. Tells Robolectric where the resources are (com/android/tools/test_config.properties).
"""
import io, os, re, subprocess, sys, zipfile

ROOT = os.getcwd()
T = os.path.join(ROOT, "target")
GEN = os.path.join(T, "generated-sources", "r")
SRC = os.path.join(ROOT, "src", "main", "java")
OUT_SRC = os.path.join(T, "src-main")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
RES = os.path.join(ROOT, "src", "main", "res")
ASSETS = os.path.join(ROOT, "src", "main", "assets")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
EXTRA_PACKAGES = ["com.cytavel.tvcore", "com.velnera.uicompat", "com.velnera.zhuomian"]
TEST_ONLY_AARS = ("monitor-", "espresso-")


def unpack_aars():
    aars = os.path.join(T, "aars")
    for name in sorted(os.listdir(aars)) if os.path.isdir(aars) else []:
        if not name.endswith(".aar"):
            continue
        dest = os.path.join(T, "test-classes" if name.startswith(TEST_ONLY_AARS) else "classes")
        marker = os.path.join(T, "aars", "." + name + ".unpacked")
        if os.path.exists(marker):
            continue
        with zipfile.ZipFile(os.path.join(aars, name)) as aar:
            for entry in aar.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    with aar.open(entry) as jar_data:
                        with zipfile.ZipFile(io.BytesIO(jar_data.read())) as jar:
                            for member in jar.namelist():
                                if member.endswith(".class") or member.endswith(".kotlin_module"):
                                    jar.extract(member, dest)
        open(marker, "w").close()


def run_aapt():
    os.makedirs(GEN, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", GEN, "-M", MANIFEST, "-S", RES,
           "-I", FRAMEWORK, "-F", os.path.join(T, "res.apk"),
           "--extra-packages", ":".join(EXTRA_PACKAGES)]
    if os.path.isdir(ASSETS):
        cmd += ["-A", ASSETS]
    subprocess.run(cmd, check=True)


def project_ids():
    ids = {}
    path = os.path.join(GEN, "com", "cytavel", "launcher", "R.java")
    kind = None
    for line in open(path, encoding="utf-8"):
        m = re.match(r"\s*public static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.match(r"\s*public static final int (\w+)=(0x[0-9a-fA-F]+);", line)
        if m and kind != "styleable":
            ids[(kind, m.group(1))] = int(m.group(2), 16)
    return ids


def library_r():
    """One R class per AAR package; each (type, name) gets one id, the project's where it has one."""
    aars = os.path.join(T, "aars")
    known = project_ids()
    libs = []
    for name in sorted(os.listdir(aars)):
        if not name.endswith(".aar"):
            continue
        with zipfile.ZipFile(os.path.join(aars, name)) as aar:
            names = aar.namelist()
            if "R.txt" not in names:
                continue
            manifest = aar.read("AndroidManifest.xml").decode("utf-8", "replace")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            rtxt = aar.read("R.txt").decode("utf-8", "replace").splitlines()
        if rtxt:
            libs.append((package, rtxt))
    # ids for every (type, name) seen, attrs in name order so styleable arrays stay sorted
    entries = sorted({(l.split()[1], l.split()[2]) for _, rtxt in libs for l in rtxt
                      if l.startswith("int ") and l.split()[1] != "styleable"})
    type_ids, counters, ids = {}, {}, {}
    for kind, name in entries:
        if kind != "attr" and (kind, name) in known:
            ids[(kind, name)] = known[(kind, name)]
            continue
        tid = type_ids.setdefault(kind, 0x40 + len(type_ids))
        counters[kind] = counters.get(kind, -1) + 1
        ids[(kind, name)] = 0x7f000000 | (tid << 16) | counters[kind]
    for package, rtxt in libs:
        classes = {}
        old_attr = {int(p[3], 16): p[2] for p in (l.split() for l in rtxt) if len(p) == 4 and p[1] == "attr"}
        for line in rtxt:
            parts = line.split(None, 3)
            if len(parts) < 4:
                continue
            jtype, kind, name, value = parts
            if jtype == "int[]":
                values = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", value)]
                mapped = [ids[("attr", old_attr[v])] if v >> 24 == 0x7f and v in old_attr else v for v in values]
                body = "{ " + ", ".join("0x%08x" % v for v in mapped) + " }"
                classes.setdefault(kind, []).append(f"    public static final int[] {name} = {body};")
            elif kind == "styleable":
                classes.setdefault(kind, []).append(f"    public static final int {name} = {value};")
            else:
                classes.setdefault(kind, []).append(
                    f"    public static final int {name} = 0x{ids[(kind, name)]:08x};")
        out = [f"package {package};", "", "public final class R {"]
        for kind, fields in classes.items():
            out.append(f"  public static final class {kind} {{")
            out += ["  " + f for f in fields]
            out.append("  }")
        out.append("}")
        path = os.path.join(GEN, *package.split("."), "R.java")
        if os.path.exists(path) and package in ["com.cytavel.launcher"] + EXTRA_PACKAGES:
            continue
        os.makedirs(os.path.dirname(path), exist_ok=True)
        text = "\n".join(out) + "\n"
        if not os.path.exists(path) or open(path, encoding="utf-8").read() != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(text)


def left_out():
    path = os.path.join(ROOT, "build", "left-out.txt")
    names = set()
    for line in open(path, encoding="utf-8"):
        line = line.split("#", 1)[0].strip()
        if line:
            names.add(line)
    return names


def copy_sources():
    skip = left_out()
    wanted = set()
    for d, _, files in os.walk(SRC):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), SRC)
            if rel in skip:
                continue
            wanted.add(rel)
            src, dst = os.path.join(SRC, rel), os.path.join(OUT_SRC, rel)
            data = open(src, "rb").read()
            if not os.path.exists(dst) or open(dst, "rb").read() != data:
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                with open(dst, "wb") as out:
                    out.write(data)
    for d, _, files in os.walk(OUT_SRC):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), OUT_SRC)
            if rel not in wanted:
                os.remove(os.path.join(OUT_SRC, rel))


def robolectric_config():
    d = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={os.path.join(T, 'res.apk')}\n")
        f.write(f"android_merged_manifest={MANIFEST}\n")
        f.write(f"android_merged_assets={ASSETS}\n")
        f.write("android_custom_package=com.cytavel.launcher\n")


def main():
    os.makedirs(T, exist_ok=True)
    unpack_aars()
    run_aapt()
    library_r()
    copy_sources()
    robolectric_config()


if __name__ == "__main__":
    sys.exit(main())
