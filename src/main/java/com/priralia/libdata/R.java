package com.priralia.libdata;

/**
 * R - Ressource
 *
 * Kennzeichnung für Android Anwendungen, damit Ressourcen wie zb. XML Dateien
 * wieder referenziert werden können
 *
 */
public final class R
{
    // Privater Constructor zur Verhinderung einer Instanzerzeugung
    private R()
    {
    }
}
