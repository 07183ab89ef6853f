package com.SolsaZa.HatemEraqi;

/**
 * The owner of AlbumInfo, which nothing reads yet; it parses nothing.
 */
final class AlbumParser {
}
