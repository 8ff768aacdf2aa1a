/*
 * Registers the mod's guide extensions. register adds four GUI preview adapters to the shared
 * Mui2PreviewAdapter.ADAPTERS list. It also gives the global guide registry the Flowchart block
 * tag compiler and the MUI2Gui scene element compiler.
 */
package reobf.proghatches.client.guide;

import com.hfstudio.guidenh.integration.api.GuideNhIntegrationRegistry;

import reobf.proghatches.gt.metatileentity.CyclicPatternGuiAdapter;

public final class GuideNhIntegration {

    private GuideNhIntegration() {}

    public static void register() {
        Mui2PreviewAdapter.ADAPTERS.add(new CyclicPatternGuiAdapter());
        Mui2PreviewAdapter.ADAPTERS.add(new DualInputGuiAdapter());
        Mui2PreviewAdapter.ADAPTERS.add(new ChanceControllerGuiAdapter());
        Mui2PreviewAdapter.ADAPTERS.add(new LargeProviderGuiAdapter());

        var registry = GuideNhIntegrationRegistry.global();
        registry.registerTagCompilerProvider(
                compilers -> compilers.add(new FlowchartCompiler()));
        registry.registerSceneElementTagCompilerProvider(
                compilers -> compilers.add(new Mui2GuiCompiler()));
    }
}
