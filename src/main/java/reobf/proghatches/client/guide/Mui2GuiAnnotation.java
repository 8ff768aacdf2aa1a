/*
 * Draws a live GUI of the tile at x,y,z as an overlay near the upper right of a guide scene, only
 * while the scene tick lies in [from, to). On each render it snapshots the tile's NBT. When the
 * tile, that snapshot or the tick's direction changes, it rebuilds a Mui2GuiPreview in the scene's
 * fake world. It replays the scripted clicks up to the current tick, maps the mouse into the
 * view's GUI coordinates for hover and tooltips, and renders the GUI into an offscreen framebuffer
 * that is then drawn as a textured quad. Any exception sets failed, which disables the preview for
 * good, and is logged; release is the one place that closes the preview and clears the cached
 * binding.
 */
package reobf.proghatches.client.guide;

import appeng.api.parts.IPartHost;

import com.cleanroommc.modularui.api.IGuiHolder;
import com.cleanroommc.modularui.screen.viewport.GuiContext;
import com.hfstudio.guidenh.guide.document.LytRect;
import com.hfstudio.guidenh.guide.render.RenderContext;
import com.hfstudio.guidenh.guide.render.VanillaRenderContext;
import com.hfstudio.guidenh.guide.scene.CameraSettings;
import com.hfstudio.guidenh.guide.scene.LytGuidebookScene;
import com.hfstudio.guidenh.guide.scene.annotation.OverlayAnnotation;

import gregtech.api.interfaces.tileentity.IGregTechTileEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;
import net.minecraftforge.common.util.ForgeDirection;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL30;

import reobf.proghatches.main.MyMod;

/** Anchors independent live GUI renderings to a world block inside the scene. */
public final class Mui2GuiAnnotation extends OverlayAnnotation {

    private final LytGuidebookScene scene;
    private final int x;
    private final int y;
    private final int z;
    private final int from;
    private final int to;
    private final float scale;
    private final boolean showMain;
    private final ForgeDirection partSide;
    private final List<Mui2GuiPreview.Click> clicks;
    /**
     * One GUI context is reused for every tooltip draw and updated with the screen size and mouse
     * position each time.
     */
    private final GuiContext tooltipContext = new GuiContext();

    /**
     * -1 means nothing is bound; a later tick lower than this one shows the scene was rewound.
     */
    private int lastTick = -1;
    private Mui2GuiPreview preview;
    /**
     * The view is measured once and kept across rebuilds, so the overlay's size does not change as
     * the GUI state changes.
     */
    private Mui2GuiPreview.View view;
    private TileEntity boundTile;
    /**
     * NBT snapshot of the bound tile; each frame's snapshot is compared with it to decide whether
     * to rebuild.
     */
    private NBTTagCompound boundState;
    private boolean failed;

    Mui2GuiAnnotation(LytGuidebookScene scene, int x, int y, int z, int from, int to, float scale, boolean showMain,
                      List<Mui2GuiPreview.Click> clicks, ForgeDirection partSide) {
        this.scene = scene;
        this.partSide = partSide;
        this.x = x;
        this.y = y;
        this.z = z;
        this.from = from;
        this.to = to;
        this.scale = scale;
        this.showMain = showMain;
        this.clicks = clicks;
    }

    /**
     * The window is half-open: the GUI shows from tick from up to, but not including, tick to.
     */
    private boolean visible() {
        int tick = scene.getPonderCurrentTickForExport();
        return tick >= from && tick < to;
    }

    /** Whether rendering failed and the preview has been disabled. */
    public boolean hasFailed() {
        return failed;
    }

    @Override
    public LytRect getBoundingRect(CameraSettings camera, LytRect viewport) {
        // While hidden or not yet built, the annotation reports a zero-size rectangle at the
        // viewport corner.
        if (!visible() || preview == null || view == null || preview.bounds(showMain) == null) {
            return new LytRect(viewport.x(), viewport.y(), 0, 0);
        }
        // The requested scale is capped so the view fits inside the viewport with an 8 px margin
        // on each side. For example, a 176x166 view in a 200x300 viewport at scale 2 gets fit =
        // min(2, 184/176, 284/166) ≈ 1.045, which gives 184x173 placed at viewport.x + 8.
        float fit = Math.min(scale, Math.min(
                (viewport.width() - 16.0F) / view.width(), (viewport.height() - 16.0F) / view.height()));
        int w = Math.max(1, Math.round(view.width() * fit));
        int h = Math.max(1, Math.round(view.height() * fit));
        return new LytRect(viewport.x() + viewport.width() - w - 8, viewport.y() + 8, w, h);
    }

    @Override
    public void render(CameraSettings camera, RenderContext context, LytRect viewport) {
        if (!visible()) {
            release();
            return;
        }
        if (failed) return;
        try {
            var tile = scene.getLevel().func_147438_o(x, y, z);
            // Only GregTech tiles and GUI holders are previewed, plus part hosts when a part side
            // was given; anything else releases the preview.
            if (!(tile instanceof IGregTechTileEntity) && !(tile instanceof IGuiHolder)
                    && (partSide == ForgeDirection.UNKNOWN || !(tile instanceof IPartHost))) {
                release();
                return;
            }
            var nbt = new NBTTagCompound();
            tile.func_145841_b(nbt);
            int tick = scene.getPonderCurrentTickForExport();
            // A rewind (tick < lastTick) forces a fresh preview, so the scripted clicks are
            // replayed from the start instead of being applied on top of later state.
            if (preview == null || tile != boundTile || !nbt.equals(boundState) || tick < lastTick) {
                release();
                World world = scene.getLevel().getOrCreateFakeWorld();
                if (view == null) view = Mui2GuiPreview.measure(world, nbt, clicks, showMain, partSide);
                preview = new Mui2GuiPreview(world, nbt, partSide);
                boundTile = tile;
                boundState = nbt;
            }
            preview.advance(tick, clicks);
            lastTick = tick;

            var rect = getBoundingRect(camera, viewport);
            if (rect.width() == 0) return;
            // zero is the screen position of the layout origin. Subtracting it and dividing by
            // zoom turns screen coordinates back into the current GL drawing space.
            var zero = context.toScreenRect(new LytRect(0, 0, 1, 1));
            float zoom = context instanceof VanillaRenderContext vanilla ? vanilla.getZoom() : 1;

            var mc = Minecraft.func_71410_x();
            var resolution = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d);
            // The mouse is converted into scaled GUI pixels; the LWJGL Y axis points up, so it is
            // flipped.
            int mx = Mouse.getX() * resolution.func_78326_a() / mc.field_71443_c;
            int my = resolution.func_78328_b() - Mouse.getY() * resolution.func_78328_b() / mc.field_71440_d - 1;
            var clip = context.currentScissor();
            if (clip == null) clip = rect;
            // The hover test requires the pointer to be inside both the overlay and the current
            // scissor, so a scrolled-away overlay does not react.
            boolean hovered = mx >= rect.x() && mx < rect.right()
                    && my >= rect.y() && my < rect.bottom()
                    && mx >= clip.x() && mx < clip.right()
                    && my >= clip.y() && my < clip.bottom();
            // Maps a screen pixel to view coordinates, for example mx - rect.x = 92 on a 184-wide
            // rect over a 176-wide view gives view.x + 88. When not hovered, -10000 places the
            // pointer far outside the GUI.
            preview.hover(
                    hovered ? view.x() + (mx - rect.x()) * view.width() / rect.width() : -10000,
                    hovered ? view.y() + (my - rect.y()) * view.height() / rect.height() : -10000);
            drawPreview((rect.x() - zero.x()) / zoom, (rect.y() - zero.y()) / zoom,
                    rect.width() / zoom, rect.height() / zoom, view, tick);
            if (hovered) drawTooltip(context, mx, my, resolution.func_78326_a(), resolution.func_78328_b());
        } catch (Exception e) {
            failed = true;
            release();
            MyMod.LOG.error(previewFailedMessage(x, y, z), e);
        }
    }

    /**
     * The tooltip uses the whole screen as its area and turns scissoring off, so it may extend
     * beyond the scene's clip.
     */
    private void drawTooltip(RenderContext context, int mouseX, int mouseY, int screenWidth, int screenHeight) {
        var clip = new LytRect(0, 0, screenWidth, screenHeight);
        var zero = context.toScreenRect(new LytRect(0, 0, 1, 1));
        float zoom = context instanceof VanillaRenderContext vanilla ? vanilla.getZoom() : 1;
        tooltipContext.updateScreenArea(Math.round(clip.width() / zoom), Math.round(clip.height() / zoom));
        tooltipContext.updateState(Math.round((mouseX - clip.x()) / zoom), Math.round((mouseY - clip.y()) / zoom), 0);
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glPushMatrix();
        try {
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glTranslatef((clip.x() - zero.x()) / zoom, (clip.y() - zero.y()) / zoom, 0);
            preview.drawTooltip(tooltipContext);
        } finally {
            GL11.glPopMatrix();
            GL11.glPopAttrib();
        }
    }

    private void drawPreview(float x, float y, float w, float h, Mui2GuiPreview.View view, int tick) {
        // The framebuffer binding, matrix mode and both stack depths are recorded so the finally
        // block can restore them exactly.
        int previousFbo = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        int previousMode = GL11.glGetInteger(GL11.GL_MATRIX_MODE);
        int modelDepth = GL11.glGetInteger(GL11.GL_MODELVIEW_STACK_DEPTH);
        int projectionDepth = GL11.glGetInteger(GL11.GL_PROJECTION_STACK_DEPTH);
        Framebuffer buffer = null;
        boolean rendered = false;
        // Restore GuideNH's viewport, camera matrices, bindings and blend state even when a GUI throws.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GL11.glMatrixMode(GL11.GL_PROJECTION);
        GL11.glPushMatrix();
        GL11.glMatrixMode(GL11.GL_MODELVIEW);
        GL11.glPushMatrix();
        try {
            // The GUI is rendered at three times its view size, so the downscaled quad stays sharp
            // at larger zoom.
            int pw = view.width() * 3;
            int ph = view.height() * 3;
            buffer = new Framebuffer(pw, ph, true);
            buffer.func_147604_a(0, 0, 0, 0);
            buffer.func_147610_a(true);
            // Map the view's GUI area onto the whole offscreen buffer.
            GL11.glDisable(GL11.GL_SCISSOR_TEST);
            GL11.glClearColor(0, 0, 0, 0);
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            GL11.glLoadIdentity();
            // The projection maps the view's GUI rectangle onto the whole buffer, with y running
            // downward as in GUI coordinates.
            GL11.glOrtho(view.x(), view.x() + view.width(), view.y() + view.height(), view.y(), -1000, 1000);
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glLoadIdentity();
            preview.render(tick, clicks);
            rendered = true;
        } finally {
            // A GUI that throws after push can leave either matrix unbalanced; unwind and reset before glPopAttrib.
            GL11.glMatrixMode(GL11.GL_MODELVIEW);
            while (GL11.glGetInteger(GL11.GL_MODELVIEW_STACK_DEPTH) > modelDepth) GL11.glPopMatrix();
            GL11.glMatrixMode(GL11.GL_PROJECTION);
            while (GL11.glGetInteger(GL11.GL_PROJECTION_STACK_DEPTH) > projectionDepth) GL11.glPopMatrix();
            GL11.glMatrixMode(previousMode);
            // After a failed render the exception skips the drawing block below, so the buffer
            // must be deleted here.
            if (!rendered && buffer != null) buffer.func_147608_a();
            // The previous framebuffer is rebound before the attributes are popped, so GuideNH
            // keeps drawing into its own target.
            OpenGlHelper.func_153171_g(OpenGlHelper.field_153198_e, previousFbo);
            GL11.glPopAttrib();
        }

        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        try {
            if (buffer == null) return;
            // Select texture unit 0 before binding the buffer's texture.
            GL13.glActiveTexture(GL13.GL_TEXTURE0);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glDisable(GL11.GL_DEPTH_TEST);
            GL11.glEnable(GL11.GL_BLEND);
            GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            GL11.glColor4f(1, 1, 1, 1);
            buffer.func_147612_c();
            GL11.glBegin(GL11.GL_QUADS);
            // Texture V is flipped against the vertex Y, because the framebuffer texture's origin
            // is at the bottom left.
            GL11.glTexCoord2f(0, 1); GL11.glVertex2f(x, y);
            GL11.glTexCoord2f(0, 0); GL11.glVertex2f(x, y + h);
            GL11.glTexCoord2f(1, 0); GL11.glVertex2f(x + w, y + h);
            GL11.glTexCoord2f(1, 1); GL11.glVertex2f(x + w, y);
            GL11.glEnd();
        } finally {
            // The offscreen buffer is created and deleted on every frame, so no GL resources
            // outlive a render call.
            if (buffer != null) buffer.func_147608_a();
            OpenGlHelper.func_153171_g(OpenGlHelper.field_153198_e, previousFbo);
            GL11.glPopAttrib();
        }
    }

    private void release() {
        if (preview != null) preview.close();
        preview = null;
        boundTile = null;
        boundState = null;
        lastTick = -1;
    }

    private static String previewFailedMessage(int x, int y, int z) {
        return "MUI2Gui preview failed at " + x + "," + y + "," + z;
    }
}
