// Stand-in for Minecraft's ChatFormatting: the colours and styles the mod names.
package net.minecraft;

public enum ChatFormatting {
    AQUA, BOLD, DARK_GRAY, GRAY, GREEN, RED
}
