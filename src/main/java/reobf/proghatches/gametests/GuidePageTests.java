/*
 * Checks every listed guide page in both languages, catching broken guide content before players
 * see it. For each page it reads the source from the classpath, checks that relative `.md` links
 * exist, parses it with PageCompiler, and checks the frontmatter navigation, icon, parent and
 * `item_ids`. walk then goes over the compiled tree: checkTag checks each capitalised tag and
 * counts it in `seen`. Those counts are compared with raw text matches of the same tag names.
 * assertItem resolves item, fluid and NBT references, and checkPonder checks Ponder animation
 * files. Each page's failure is recorded, and one assertion at the end reports them all together.
 */
package reobf.proghatches.gametests;

import com.gtnewhorizons.horizonqa.api.GameTestHelper;
import com.gtnewhorizons.horizonqa.api.annotation.GameTest;
import com.gtnewhorizons.horizonqa.api.annotation.GameTestHolder;
import com.hfstudio.guidenh.guide.compiler.FrontmatterNavigation;
import com.hfstudio.guidenh.guide.compiler.GuideMarkdownOptions;
import com.hfstudio.guidenh.guide.compiler.MdxBlockTagSourceExtractor;
import com.hfstudio.guidenh.guide.compiler.PageCompiler;
import com.hfstudio.guidenh.guide.compiler.ParsedGuidePage;
import com.hfstudio.guidenh.guide.compiler.tags.DetailsContentExtractor;
import com.hfstudio.guidenh.guide.internal.markdown.MdAstToMdxConverter;
import com.hfstudio.guidenh.guide.scene.ponder.PonderKeyframe;
import com.hfstudio.guidenh.guide.scene.ponder.PonderNbtPath;
import com.hfstudio.guidenh.libs.mdast.MdAst;
import com.hfstudio.guidenh.libs.mdast.mdx.model.MdxJsxElementFields;
import com.hfstudio.guidenh.libs.mdast.model.MdAstParent;
import com.hfstudio.guidenh.libs.mdast.model.MdAstRoot;
import com.hfstudio.guidenh.libs.mdast.model.MdAstText;

import cpw.mods.fml.common.registry.GameRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.util.ResourceLocation;

import org.apache.commons.io.IOUtils;

/**
 * Checks that the guide this mod ships still works: that its pages read and render, and that every item,
 * fluid, link and texture they point at refers to something real. It does this for each page, in each
 * language.
 */
@GameTestHolder(value = "programmablehatches", templatePrefix = "chance", requiredMods = "guidenh")
public class GuidePageTests {

    /** The languages the guide is checked in. */
    private static final String[] LANGUAGES = { "zh_cn", "en_us" };

    /** Every page of the guide that is checked. */
    private static final String[] PAGES = { "index.md", "cyclic_patterns.md", "programmed_inputs.md",
            "chance_sifter.md", "fluid_stocking.md", "large_provider.md", "recipe_map_inputs.md",
            "stock_control.md", "input_routing.md", "network_tools.md", "ma_routing.md", "assembly_line.md",
            "smart_arm.md", "special_inputs.md", "crafting_throughput.md", "storage_outputs.md",
            "tools_upgrades.md", "oc_automation.md", "reactor_control.md", "pattern_submitter.md",
            "buffer_tuning.md" };

    /** The only guide tags a page may use. */
    private static final Set<String> TAGS = new HashSet<>(Arrays.asList(
            "ItemLink", "ItemImage", "FloatingImage", "RecipeFor", "RecipeUsage", "SubPages",
            "Mermaid", "Flowchart", "FlowNode", "FlowEdge", "NodeContent",
            "GameScene", "ImportStructure", "ImportPonder",
            "MUI2Gui", "MUI2Click"));

    /**
     * Group 1 is the diagram body. `[\s\S]` lets it span lines, and the lazy quantifier keeps two
     * diagrams on one page from being read as one.
     */
    private static final Pattern MERMAID = Pattern.compile("<Mermaid[^>]*>([\\s\\S]*?)</Mermaid>");
    /**
     * Matches only when `id="..."` is written first, with exactly one space after the tag name.
     * Group 1 is the id.
     */
    private static final Pattern NODE_CONTENT = Pattern
            .compile("<NodeContent id=\"([^\"]+)\">[\\s\\S]*?</NodeContent>");

    /**
     * Runs all pages in a single game test: 2 languages × 21 pages gives 42 page checks.
     */
    @GameTest(template = "sifter", timeoutTicks = 100)
    public static void guidePagesParseAndResolve(GameTestHelper helper) {
        // Holds one message per failed page, so a run reports every broken page instead of
        // stopping at the first.
        List<String> problems = new ArrayList<>();
        for (String language : LANGUAGES) {
            for (String page : PAGES) {
                // For example, `en_us` and `index.md` give
                // `/assets/programmablehatches/guidenh/_en_us/index.md`.
                String path = guidePath("programmablehatches", language, page);
                try {
                    String source = read(helper, path);

                    // A link that leads nowhere is a page the player can never read.
                    Matcher link = Pattern.compile("]\\(([^)#]+\\.md)(?:#[^)]*)?\\)")
                            .matcher(source);
                    // The pattern drops any `#anchor` and keeps the target. For example,
                    // `](stock_control.md#setup)` checks `stock_control.md` in the same language
                    // folder. Targets containing `)` or `#` before `.md` are not matched.
                    while (link.find()) {
                        helper.assertTrue(exists(guidePath("programmablehatches", language, link.group(1))),
                                path + ": missing linked page " + link.group(1));
                    }

                    // Parse errors come back as a message rather than an exception, so they are
                    // checked with assertNull.
                    ParsedGuidePage parsed = PageCompiler.parse("programmablehatches", language,
                            new ResourceLocation("programmablehatches", page), source);
                    helper.assertNull(parsed.getParseFailureMessage(), path + " should parse");

                    // A page missing from the navigation never appears in the menu.
                    FrontmatterNavigation navigation = parsed.getFrontmatter().navigationEntry();
                    // Checked before iconItemId and parent are read from the navigation entry
                    // below.
                    helper.assertNotNull(navigation, path + " should be in the navigation");

                    // The page's icon has to be something that exists.
                    if (navigation.iconItemId() != null) {
                        // Icon id and meta are joined into one id, for example `minecraft:stone`
                        // and 0 give `minecraft:stone:0`, so the meta value is checked too.
                        assertItem(helper, path, navigation.iconItemId() + ":" + navigation.iconItemMeta());
                    }

                    // The parent names another page, so that page has to exist.
                    ResourceLocation parent = navigation.parent();
                    if (parent != null) {
                        // The parent is looked up in the current page's language folder, not in
                        // every language.
                        helper.assertTrue(exists(guidePath(parent.func_110624_b(), language, parent.func_110623_a())),
                                path + ": parent " + parent + " should exist");
                    }

                    // `item_ids` is checked only when the frontmatter holds it as a list. Each
                    // entry goes through String.valueOf, so non-string entries are checked by
                    // their text form.
                    Object itemIds = parsed.getFrontmatter().additionalProperties().get("item_ids");
                    if (itemIds instanceof List<?>) {
                        for (Object id : (List<?>) itemIds) assertItem(helper, path, String.valueOf(id));
                    }

                    // Counts, by tag name, each tag checkTag saw during the walk. These counts are
                    // compared with the raw source counts further down.
                    Map<String, Integer> seen = new HashMap<>();
                    walk(helper, path, source, parsed.getAstRoot(), seen);

                    // Every node a label points at has to be a node the diagram draws.
                    Matcher mermaid = MERMAID.matcher(source);
                    while (mermaid.find()) {
                        String diagram = mermaid.group(1);
                        // NodeContent blocks are removed first, so an id that appears only inside
                        // another label's block does not count as a node the diagram draws.
                        String labelled = NODE_CONTENT.matcher(diagram).replaceAll("");
                        Matcher label = NODE_CONTENT.matcher(diagram);
                        while (label.find()) {
                            String id = label.group(1);
                            // A node counts as drawn when a line starts, after whitespace, with
                            // the exact id followed by `[`, `(` or `{`. For example, `  A[Start]`
                            // defines `A`, but `AB[x]` does not. `(?m)` makes `^` match at each
                            // line.
                            helper.assertTrue(Pattern.compile("(?m)^\\s*" + Pattern.quote(id) + "[\\[({]")
                                    .matcher(labelled).find(), path + ": NodeContent " + id
                                            + " should match a node of its diagram");
                        }
                    }

                    // Every tag the page writes has to be one the page actually carries. Counting them is
                    // what catches a malformed tag: a tag the parser cannot read never reaches the walk.
                    for (String tag : TAGS) {
                        // The tag name must be followed by whitespace, `/` or `>`, so a longer
                        // name that merely starts with this one is not counted. Tags inside
                        // GameScene bodies are counted here too, which matches walk reparsing
                        // those bodies.
                        Matcher written = Pattern.compile("<" + tag + "[\\s/>]")
                                .matcher(source);
                        int expected = 0;
                        while (written.find()) expected++;
                        helper.assertTrue(expected == seen.getOrDefault(tag, 0),
                                path + ": every <" + tag + "> written should be checked, written " + expected
                                        + ", checked " + seen.getOrDefault(tag, 0));
                    }
                } catch (AssertionError | RuntimeException e) {
                    // Both failed assertions and runtime errors, such as a NumberFormatException
                    // from a bad meta, end up here and do not stop the other pages.
                    problems.add(path + ": " + e.getMessage());
                }
            }
        }

        // All page messages are joined one per line into a single failure. succeed follows this
        // combined check.
        helper.assertTrue(problems.isEmpty(), String.join("\n", problems));
        helper.succeed();
    }

    private static String guidePath(String domain, String language, String page) {
        return "/assets/" + domain + "/guidenh/_" + language + "/" + page;
    }

    /**
     * The path is absolute, so it is resolved from the classpath root. A null stream means the
     * resource is absent. An IOException on close is also treated as absent.
     */
    private static boolean exists(String resourcePath) {
        try (InputStream stream = GuidePageTests.class.getResourceAsStream(resourcePath)) {
            return stream != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Decodes UTF-8. An IOException becomes an AssertionError so the per-page catch records it
     * like any other failure.
     */
    private static String read(GameTestHelper helper, String resourcePath) {
        try (InputStream stream = GuidePageTests.class.getResourceAsStream(resourcePath)) {
            helper.assertNotNull(stream, resourcePath + " should be packaged");
            return IOUtils.toString(stream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(resourcePath + " should be readable", e);
        }
    }

    /** Walks the compiled page and checks what every guide tag points at. */
    private static void walk(GameTestHelper helper, String path, String source, Object node,
            Map<String, Integer> seen) {
        // A surviving `**` in plain text means the markers were not parsed as emphasis, so the
        // player sees the asterisks.
        if (node instanceof MdAstText text) {
            helper.assertFalse(text.value.contains("**"), path + ": bold markers are shown as text near \""
                    + text.value.trim() + "\"");
        }
        if (node instanceof MdxJsxElementFields element) {
            checkTag(helper, path, element, seen);
            if ("GameScene".equals(element.name())) {
                // A GameScene's content is reached only by taking its raw body from the source
                // text and parsing that separately. The return below skips the element's own
                // children, so tags inside are counted once.
                String raw = MdxBlockTagSourceExtractor.extractRawBody(element, source);
                helper.assertNotNull(raw, path + ": GameScene source should be available");
                // Leading whitespace before tag lines is stripped after dedenting. Otherwise,
                // under Markdown rules, a line such as `    <ImportStructure .../>` would be read
                // as indented code instead of a tag.
                String scene = DetailsContentExtractor.dedent(raw)
                        .replaceAll("(?m)^[ \t]+(?=</?[A-Za-z])", "");
                MdAstRoot parsed = MdAst.fromMarkdown(scene, GuideMarkdownOptions.runtime());
                MdAstToMdxConverter.convert(parsed, Collections.emptyMap());
                // The scene text becomes the source here, so a nested GameScene extracts its body
                // from this text.
                walk(helper, path, scene, parsed, seen);
                return;
            }
        }
        // Recurses depth-first through every child, so tags at any depth are checked.
        if (node instanceof MdAstParent<?> parent) {
            for (Object child : parent.children()) walk(helper, path, source, child, seen);
        }
    }

    private static void checkTag(GameTestHelper helper, String path, MdxJsxElementFields element,
            Map<String, Integer> seen) {
        String name = element.name();
        // Names starting in lower case, such as plain HTML elements, and unnamed elements are
        // neither checked nor counted.
        if (name == null || name.isEmpty() || Character.isLowerCase(name.charAt(0))) return;
        helper.assertTrue(TAGS.contains(name), path + ": <" + name + "> is outside the tags this guide uses");
        seen.merge(name, 1, Integer::sum);

        boolean recipe = "RecipeFor".equals(name) || "RecipeUsage".equals(name);
        if ("ItemLink".equals(name) || "ItemImage".equals(name) || recipe) {
            // A missing `id` becomes an empty string, which fails in assertItem because it splits
            // into fewer than two parts.
            assertItem(helper, path, element.getAttributeString("id", ""));
        }
        if ("FlowNode".equals(name) && element.hasAttribute("item")) {
            assertItem(helper, path, element.getAttributeString("item", ""));
        }
        // Recipe inputs and outputs are lists split on `,` or `&`, with a leading `!` removed. For
        // example, `a:b:1, !c:d:0` checks `a:b:1` and `c:d:0`.
        if (recipe) for (String role : new String[] { "input", "output" }) {
            if (!element.hasAttribute(role)) continue;
            for (String item : element.getAttributeString(role, "").split("[,&]")) {
                assertItem(helper, path, item.trim().replaceFirst("^!", ""));
            }
        }

        // A `domain:path` source maps to `/assets/domain/path`. A missing colon, or a colon at
        // index 0, fails the check.
        if ("FloatingImage".equals(name)) {
            String src = element.getAttributeString("src", "");
            int colon = src.indexOf(':');
            helper.assertTrue(colon > 0 && exists("/assets/" + src.substring(0, colon) + "/"
                    + src.substring(colon + 1)), path + ": texture " + src + " should exist");
        }
        if ("ImportStructure".equals(name) || "ImportPonder".equals(name)) {
            String src = element.getAttributeString("src", "");
            // A leading `/` resolves from the guide root shared by all languages. Anything else
            // resolves beside the page. For example, `scenes/a.json` on
            // `/assets/programmablehatches/guidenh/_en_us/index.md` gives
            // `/assets/programmablehatches/guidenh/_en_us/scenes/a.json`.
            String resource = src.startsWith("/")
                    ? "/assets/programmablehatches/guidenh" + src
                    : path.substring(0, path.lastIndexOf('/') + 1) + src;
            helper.assertTrue(exists(resource), path + ": " + src + " should exist");
            if ("ImportPonder".equals(name)) checkPonder(helper, resource);
        }
    }

    /** A Ponder animation has to read, and say something on both languages, if the player is to follow it. */
    private static void checkPonder(GameTestHelper helper, String resource) {
        // Both language files are reloaded on each call. They come from the `proghatches` lang
        // folder, with upper-case region names, unlike the guide folders.
        Set<String> zh = langKeys(helper, "zh_CN");
        Set<String> en = langKeys(helper, "en_US");
        com.google.gson.JsonObject animation = new com.google.gson.JsonParser()
                .parse(read(helper, resource)).getAsJsonObject();
        // A file without a `keyframes` array throws while iterating, and the failure is recorded
        // against the page.
        for (com.google.gson.JsonElement frame : animation.getAsJsonArray("keyframes")) {
            com.google.gson.JsonObject keyframe = frame.getAsJsonObject();
            for (Map.Entry<String, com.google.gson.JsonElement> field : keyframe.entrySet()) {
                try {
                    // Each JSON key must be a field declared directly on PonderKeyframe, so a
                    // misspelt key fails instead of being ignored.
                    PonderKeyframe.class.getDeclaredField(field.getKey());
                } catch (NoSuchFieldException e) {
                    throw new AssertionError(resource + ": unknown Ponder keyframe field " + field.getKey(), e);
                }
            }
            try {
                // `mergeTileNBT` entries must carry an `nbt` string and `modifyTileNBT` entries a
                // `value` string. Any exception from reading or decoding them becomes one
                // assertion error.
                if (keyframe.has("mergeTileNBT")) {
                    for (com.google.gson.JsonElement change : keyframe.getAsJsonArray("mergeTileNBT")) {
                        PonderNbtPath.parseCompound(change.getAsJsonObject().get("nbt").getAsString());
                    }
                }
                if (keyframe.has("modifyTileNBT")) {
                    for (com.google.gson.JsonElement change : keyframe.getAsJsonArray("modifyTileNBT")) {
                        PonderNbtPath.parseValue(change.getAsJsonObject().get("value").getAsString());
                    }
                }
            } catch (Exception e) {
                throw new AssertionError(resource + ": Ponder NBT should decode", e);
            }
            // Gathers the keyframe's `labelKey` and each annotation's `textKey`, all of which must
            // be translated.
            List<String> translationKeys = new ArrayList<>();
            if (keyframe.has("labelKey")) translationKeys.add(keyframe.get("labelKey").getAsString());
            if (keyframe.has("annotations")) for (com.google.gson.JsonElement note : keyframe
                    .getAsJsonArray("annotations")) {
                if (note.getAsJsonObject().has("textKey")) {
                    translationKeys.add(note.getAsJsonObject().get("textKey").getAsString());
                }
            }
            if (keyframe.has("annotations")) {
                for (com.google.gson.JsonElement note : keyframe.getAsJsonArray("annotations")) {
                    com.google.gson.JsonObject value = note.getAsJsonObject();
                    if (value.has("item")) {
                        assertItem(helper, resource, value.get("item").getAsString());
                    }
                }
            }
            // Each key has to appear in both language files. Being in only one of them fails.
            for (String key : translationKeys) helper.assertTrue(zh.contains(key) && en.contains(key),
                    resource + ": " + key + " should be translated");
            if (keyframe.has("blockChanges")) {
                for (com.google.gson.JsonElement change : keyframe.getAsJsonArray("blockChanges")) {
                    String id = change.getAsJsonObject().get("block").getAsString();
                    int colon = id.indexOf(':');
                    // `minecraft:air` passes without a lookup. Any other id is split at its first
                    // colon into mod and name for the block registry.
                    helper.assertTrue("minecraft:air".equals(id) || (colon > 0
                            && GameRegistry.findBlock(id.substring(0, colon), id.substring(colon + 1)) != null),
                            resource + ": block " + id + " should exist");
                }
            }
        }
    }

    private static Set<String> langKeys(GameTestHelper helper, String file) {
        Set<String> keys = new HashSet<>();
        // The key is the trimmed text before the first `=`. Lines with no `=`, or with `=` first,
        // are skipped.
        for (String line : read(helper, "/assets/proghatches/lang/" + file + ".lang").split("\n")) {
            int equals = line.indexOf('=');
            if (equals > 0) keys.add(line.substring(0, equals).trim());
        }
        return keys;
    }

    /**
     * Accepts `mod:name`, `mod:name:meta`, `mod:name:*`, optionally wrapped in `<>` and optionally
     * followed by an NBT compound. For example, `mod:name:3:{Fluid:"water"}` parses the compound,
     * then drops the trailing colon to leave `mod:name:3`.
     */
    private static void assertItem(GameTestHelper helper, String path, String id) {
        String raw = id.trim();
        if (raw.startsWith("<") && raw.endsWith(">")) raw = raw.substring(1, raw.length() - 1);

        // An item written with its NBT names a stack, and the NBT should read as a stack.
        net.minecraft.nbt.NBTTagCompound tag = null;
        int nbt = raw.indexOf('{');
        if (nbt >= 0) {
            try {
                tag = (net.minecraft.nbt.NBTTagCompound) net.minecraft.nbt.JsonToNBT
                        .func_150315_a(raw.substring(nbt));
            } catch (net.minecraft.nbt.NBTException | ClassCastException e) {
                throw new AssertionError(path + ": " + id + " should carry valid SNBT", e);
            }
            raw = raw.substring(0, nbt);
            if (raw.endsWith(":")) raw = raw.substring(0, raw.length() - 1);
            // A `Fluid` entry in the NBT must name a registered fluid. The name is lower-cased
            // before the lookup.
            if (tag.func_74764_b("Fluid")) {
                helper.assertNotNull(net.minecraftforge.fluids.FluidRegistry
                        .getFluid(tag.func_74779_i("Fluid").toLowerCase()),
                        path + ": fluid " + tag.func_74779_i("Fluid") + " should exist");
            }
        }
        // Only the first three parts are used. A non-numeric meta throws NumberFormatException,
        // which the page loop records.
        String[] parts = raw.split(":");
        helper.assertTrue(parts.length >= 2, path + ": " + id + " should name an item");
        net.minecraft.item.Item item = GameRegistry.findItem(parts[0], parts[1]);
        helper.assertNotNull(item, path + ": item " + id + " should exist");
        // Without a meta, or with `*`, only the item's existence is checked.
        if (parts.length < 3 || "*".equals(parts[2])) return;

        int meta = Integer.parseInt(parts[2]);
        // Machine block items name their machine by meta. It must index a non-null entry of
        // METATILEENTITIES, and the name check below is skipped.
        if (item == net.minecraft.item.Item.func_150898_a(
                gregtech.api.GregTechAPI.sBlockMachines)) {
            helper.assertTrue(meta >= 0 && meta < gregtech.api.GregTechAPI.METATILEENTITIES.length
                    && gregtech.api.GregTechAPI.METATILEENTITIES[meta] != null,
                    path + ": machine " + id + " should exist");
            return;
        }
        // Generated material items must have a material entry for the meta as a short. They still
        // go on to the name check.
        if (parts[1].startsWith("gt.bwMetaGenerated")) {
            helper.assertNotNull(bartworks.system.material.Werkstoff.werkstoffHashMap.get((short) meta),
                    path + ": material " + id + " should exist");
        }
        // A sub-item that does not exist still has an id: it shows the item's name, untranslated.
        String name;
        try {
            // Building or naming the stack may throw for a bad meta or NBT. That is treated as no
            // name, so the check below fails.
            net.minecraft.item.ItemStack stack = new net.minecraft.item.ItemStack(item, 1, meta);
            if (tag != null) stack.func_77982_d(tag);
            name = stack.func_82833_r();
        } catch (RuntimeException ignored) {
            name = null;
        }
        // A name ending in `.name` is an untranslated key, which is taken as a sub-item that does
        // not exist.
        helper.assertTrue(name != null && !name.isEmpty() && !name.endsWith(".name"),
                path + ": " + id + " should have a name, got " + name);
    }
}
