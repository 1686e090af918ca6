// Stand-in for Minecraft's GuiGraphics: prints what it is asked to draw as [hud] lines.
package net.minecraft.client.gui;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private final int width;
    private final int height;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() { return width; }
    public int guiHeight() { return height; }

    /**
     * Draws nothing; u, v, texW and texH are ignored.
     */
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        System.out.printf("[hud] blit %s at %d,%d %dx%d%n", texture, x, y, w, h);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        // Corners print as passed; the game orders them before filling.
        System.out.printf("[hud] fill %d,%d to %d,%d color %08X%n", x1, y1, x2, y2, color);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        System.out.printf("[hud] item %s at %d,%d%n", BuiltInRegistries.ITEM.getKey(stack.getItem()), x, y);
    }

    public int drawString(Font font, Component text, int x, int y, int color) { return drawString(font, text.getString(), x, y, color); }

    public int drawString(Font font, String text, int x, int y, int color) {
        System.out.printf("[hud] text \"%s\" at %d,%d%n", text, x, y);
        return x + font.width(text);
    }
}
