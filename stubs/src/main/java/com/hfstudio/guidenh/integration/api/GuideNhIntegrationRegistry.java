// Stand-in for GuideNH: where add-ons register providers of tag compilers and scene element compilers.
package com.hfstudio.guidenh.integration.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.hfstudio.guidenh.guide.compiler.TagCompiler;
import com.hfstudio.guidenh.guide.scene.element.SceneElementTagCompiler;

public final class GuideNhIntegrationRegistry {

    private static final GuideNhIntegrationRegistry GLOBAL = new GuideNhIntegrationRegistry();

    private final List<Consumer<List<TagCompiler>>> tagProviders = new ArrayList<>();
    private final List<Consumer<List<SceneElementTagCompiler>>> sceneElementProviders = new ArrayList<>();

    public static GuideNhIntegrationRegistry global() {
        return GLOBAL;
    }

    public void registerTagCompilerProvider(Consumer<List<TagCompiler>> provider) {
        tagProviders.add(provider);
    }

    public void registerSceneElementTagCompilerProvider(Consumer<List<SceneElementTagCompiler>> provider) {
        sceneElementProviders.add(provider);
    }

    /** The compilers every registered provider adds, in registration order. */
    public List<TagCompiler> tagCompilers() {
        List<TagCompiler> compilers = new ArrayList<>();
        tagProviders.forEach(p -> p.accept(compilers));
        return compilers;
    }

    public List<SceneElementTagCompiler> sceneElementTagCompilers() {
        List<SceneElementTagCompiler> compilers = new ArrayList<>();
        sceneElementProviders.forEach(p -> p.accept(compilers));
        return compilers;
    }
}
