import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns hand-written R classes with FIXED ids into an aapt 1 public.xml (+ ids.xml).
 *
 * Usage: java GenPublicXml.java ALL_PUBLIC_XML OUT_RES_DIR R.java...
 *   ALL_PUBLIC_XML  output of a first "aapt package ... -P file" pass (real names of every resource)
 *   OUT_RES_DIR     gets values/public.xml and values/ids.xml; pass it to aapt as one more -S
 *
 * aapt 1 rules handled here:
 *  - type 0x01 must be attr or empty ("First type is not attr!"): when attr is pinned elsewhere,
 *    every other type present gets an anchor entry so that no unpinned type lands in 0x01;
 *  - ids only made by "@+id/" in layouts fail the <public> check, so they are declared in ids.xml.
 */
public class GenPublicXml {
    private static final Pattern PUBLIC = Pattern.compile(
            "<public type=\"([^\"]+)\" name=\"([^\"]+)\" id=\"0x([0-9a-fA-F]+)\"");
    private static final Pattern CLASS = Pattern.compile("class\\s+(\\w+)\\s*\\{");
    // "static final int x = 1;" or "x = 1;" inside a static block
    private static final Pattern FIELD = Pattern.compile(
            "(?:static\\s+final\\s+int\\s+)?\\b(\\w+)\\s*=\\s*(0[xX][0-9a-fA-F]+|-?\\d+)\\s*;");

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: GenPublicXml ALL_PUBLIC_XML OUT_RES_DIR R.java...");
            System.exit(2);
        }
        // type -> (java field name -> real resource name), in aapt's order
        Map<String, Map<String, String>> present = new LinkedHashMap<>();
        Matcher pm = PUBLIC.matcher(Files.readString(Path.of(args[0])));
        while (pm.find()) {
            present.computeIfAbsent(pm.group(1), k -> new LinkedHashMap<>())
                    .put(pm.group(2).replace('.', '_'), pm.group(2));
        }

        Map<String, Integer> pins = new TreeMap<>();          // "type/realName" -> id
        Map<Integer, String> byId = new TreeMap<>();
        Map<String, Integer> typeByte = new TreeMap<>();
        boolean failed = false;
        int unused = 0;
        for (int i = 2; i < args.length; i++) {
            String src = Files.readString(Path.of(args[i]))
                    .replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("//[^\n]*", "");
            Matcher cm = CLASS.matcher(src);
            List<int[]> bounds = new ArrayList<>();
            List<String> names = new ArrayList<>();
            while (cm.find()) { bounds.add(new int[] {cm.end()}); names.add(cm.group(1)); }
            for (int c = 0; c < names.size(); c++) {
                String type = names.get(c);
                if (type.equals("R") || type.equals("styleable")) continue;
                int end = c + 1 < bounds.size() ? bounds.get(c + 1)[0] : src.length();
                Matcher fm = FIELD.matcher(src.substring(bounds.get(c)[0], end));
                while (fm.find()) {
                    String v = fm.group(2);
                    int id = v.startsWith("0x") || v.startsWith("0X")
                            ? (int) Long.parseLong(v.substring(2), 16) : Integer.parseInt(v);
                    String real = present.getOrDefault(type, Map.of()).get(fm.group(1));
                    if (real == null) { // not defined here: nothing to pin
                        unused++;
                        continue;
                    }
                    if ((id >>> 24) != 0x7f) {
                        System.err.printf("GenPublicXml: %s/%s 0x%08x is not an app id%n", type, real, id);
                        failed = true;
                        continue;
                    }
                    String key = type + "/" + real;
                    Integer old = pins.put(key, id);
                    if (old != null && old != id) {
                        System.err.printf("GenPublicXml: %s pinned twice: 0x%08x and 0x%08x%n", key, old, id);
                        failed = true;
                    }
                    String other = byId.put(id, key);
                    if (other != null && !other.equals(key)) {
                        System.err.printf("GenPublicXml: 0x%08x claimed by %s and %s%n", id, other, key);
                        failed = true;
                    }
                    int tb = (id >> 16) & 0xff;
                    Integer oldTb = typeByte.put(type, tb);
                    if (oldTb != null && oldTb != tb) {
                        System.err.printf("GenPublicXml: type %s has two type bytes 0x%02x and 0x%02x%n", type, oldTb, tb);
                        failed = true;
                    }
                }
            }
        }
        Map<Integer, String> typeOfByte = new TreeMap<>();
        for (Map.Entry<String, Integer> e : typeByte.entrySet()) {
            String t = typeOfByte.put(e.getValue(), e.getKey());
            if (t != null) {
                System.err.printf("GenPublicXml: types %s and %s both use type byte 0x%02x%n", t, e.getKey(), e.getValue());
                failed = true;
            }
        }
        if (typeOfByte.containsKey(1) && !"attr".equals(typeOfByte.get(1))) {
            System.err.printf("GenPublicXml: aapt 1 needs type 0x01 to be attr, but %s is pinned there%n", typeOfByte.get(1));
            failed = true;
        }
        if (failed) System.exit(1);

        // anchors: give every unpinned type a type byte of its own (attr takes 0x01 if free)
        List<String> anchors = new ArrayList<>();
        if (!pins.isEmpty()) {
            int next = 2;
            for (Map.Entry<String, Map<String, String>> e : present.entrySet()) {
                String type = e.getKey();
                if (typeByte.containsKey(type) || e.getValue().isEmpty()) continue;
                int tb;
                if (type.equals("attr") && !typeOfByte.containsKey(1)) {
                    tb = 1;
                } else {
                    while (typeOfByte.containsKey(next)) next++;
                    tb = next;
                }
                typeOfByte.put(tb, type);
                typeByte.put(type, tb);
                String first = e.getValue().values().iterator().next();
                anchors.add(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\" />", type, first, tb));
            }
        }

        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<!-- generated by build/GenPublicXml.java from the hand-written R classes; the last\n"
                + "     entries are type anchors (aapt 1: type 0x01 must be attr or empty) -->\n<resources>\n");
        StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<Integer, String> e : byId.entrySet()) {
            String[] tn = e.getValue().split("/", 2);
            pub.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />%n", tn[0], tn[1], e.getKey()));
            if (tn[0].equals("id")) ids.append(String.format("    <item type=\"id\" name=\"%s\" />%n", tn[1]));
        }
        for (String a : anchors) pub.append(a).append('\n');
        pub.append("</resources>\n");
        ids.append("</resources>\n");
        Path values = Path.of(args[1], "values");
        Files.createDirectories(values);
        Files.writeString(values.resolve("public.xml"), pub);
        Files.writeString(values.resolve("ids.xml"), ids);
        System.out.printf("GenPublicXml: %d pinned ids (%d fields not defined here), %d type anchors -> %s%n",
                byId.size(), unused, anchors.size(), values);
    }
}
