/*
 * A screen with one button that opens the mod's settings file in the operating system's default
 * handler and one button that returns to the screen it was opened from. create is the only way to
 * build it.
 */
package com.example.generichenshin.client;

import java.io.File;
import java.nio.file.Path;

import net.minecraft.Util;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Minimal config screen for Generic Henshin.
 *
 * <p>Displays "Open config file" and "Done" buttons. Users can edit
 * {@code config/generic_henshin/settings.json} with an external editor.
 */
public final class GenericHenshinConfigScreen extends Screen {
    private final Screen parent;

    private GenericHenshinConfigScreen(Screen parent) {
        super(Component.literal("Generic Henshin Config"));
        this.parent = parent;
    }

    public static Screen create(Screen parent) {
        return new GenericHenshinConfigScreen(parent);
    }

    @Override
    protected void init() {
        int centerX = width / 2;
        // Both buttons are 20 pixels tall and 28 pixels apart, starting 24 pixels above the
        // middle. Together they span from center-24 to center+24, so the pair is centered
        // vertically, and an x of centerX-100 with width 200 centers them horizontally.
        int y = height / 2 - 24;

        // Open config file button
        addRenderableWidget(Button.builder(Component.literal("打开配置文件"), button ->
                openConfigFile()
        ).bounds(centerX - 100, y, 200, 20).build());

        // Done button
        addRenderableWidget(Button.builder(Component.literal("完成"), button ->
                onClose()
        ).bounds(centerX - 100, y + 28, 200, 20).build());
    }

    /**
     * Builds the path under the FML config directory without creating the file or the folder. Any
     * failure is swallowed, so the button then does nothing.
     */
    private void openConfigFile() {
        try {
            Path configDir = FMLPaths.CONFIGDIR.get().resolve("generic_henshin");
            Path settingsFile = configDir.resolve("settings.json");
            File file = settingsFile.toFile();
            Util.getPlatform().openFile(file);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }
}
