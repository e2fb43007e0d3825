package id.pritafen.bethariasonata;

/**
 * Artist, album and year tags of an audio file.
 */
public class TagInfo
{
    String artist;
    String album;
    String year;
}
