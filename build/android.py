"""Android steps of the Maven build: unpacks the AARs, links the resources with Debian's aapt into
R.java and an .ap_ for Robolectric, merges the AARs' classes into one jar and compiles the
tun2socks stand-in (stubs/native) for this machine. Argument: the JDK home (for jni.h)."""
import os
import re
import socket
import subprocess
import sys
import zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, "target")
aar_dir, unpacked = os.path.join(target, "aars"), os.path.join(target, "aar")
framework = "/usr/share/android-framework-res/framework-res.apk"
res_dirs, r_packages, seen = [], [], set()
with zipfile.ZipFile(os.path.join(target, "aar-classes.jar"), "w") as merged:
    for name in sorted(os.listdir(aar_dir)):
        dest = os.path.join(unpacked, name[:-4])
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as aar:
            aar.extractall(dest)
        if os.path.isdir(os.path.join(dest, "res")) and os.listdir(os.path.join(dest, "res")):
            res_dirs.append(os.path.join(dest, "res"))
            package = re.search(r'package="([^"]+)"', open(os.path.join(dest, "AndroidManifest.xml")).read())
            # androidx.cardview keeps the R.java that the sources give
            if package.group(1) != "androidx.cardview":
                r_packages.append(package.group(1))
        classes = os.path.join(dest, "classes.jar")
        if os.path.exists(classes):
            with zipfile.ZipFile(classes) as jar:
                for entry in jar.namelist():
                    if entry not in seen and not entry.endswith("/"):
                        seen.add(entry)
                        merged.writestr(entry, jar.read(entry))

r_dir = os.path.join(target, "generated-sources", "r")
os.makedirs(r_dir, exist_ok=True)
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
assets = os.path.join(base, "src", "main", "assets")
apk = os.path.join(target, "app.ap_")
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", r_dir, "-M", manifest,
           "-I", framework, "-A", assets, "-F", apk, "--extra-packages", ":".join(r_packages),
           "-S", os.path.join(base, "src", "main", "res")]
for res in res_dirs:
    command += ["-S", res]
subprocess.run(command, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as out:
    out.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n"
              "android_custom_package=app.fast.ssh\n" % (apk, manifest, assets))

native = os.path.join(target, "native")
os.makedirs(native, exist_ok=True)
jdk = sys.argv[1]
subprocess.run(["gcc", "-shared", "-fPIC", "-I", os.path.join(jdk, "include"),
                "-I", os.path.join(jdk, "include", "linux"),
                os.path.join(base, "stubs", "native", "hev-socks5-tunnel.c"),
                "-o", os.path.join(native, "libhev-socks5-tunnel.so")], check=True)

# loopback names of stubs/hosts, plus this machine's own name, which InetAddress.getLocalHost asks for
with open(os.path.join(base, "stubs", "hosts")) as hosts, open(os.path.join(target, "hosts"), "w") as out:
    out.write(hosts.read() + "127.0.0.1 %s\n" % socket.gethostname())

# the stub servers' TLS key and certificate, also the trust store of the tests and the start
store = os.path.join(target, "stub.p12")
if not os.path.exists(store):
    subprocess.run([os.path.join(jdk, "bin", "keytool"), "-genkeypair", "-alias", "stub", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=stub",
                    "-ext", "SAN=dns:www.resources.example,dns:news.example,dns:front.stub.example",
                    "-keystore", store, "-storetype", "PKCS12", "-storepass", "stubpass"], check=True)
