package io.miviVia.content;

/**
 * Constants are Java identifiers, so names that clash with keywords or start with a digit are
 * spelled differently.
 */
public enum FileType {
    animatedGif,
    avi,
    bat,                        // msdos batch file
    bmp,
    /**
     * Spelled with a z because class is a reserved word.
     */
    clazz,                       // "class" is a java keyword
    cpp,
    css,
    dat,                        // generic data
    dll,
    docx,                       // Open XML word document
    dxf,
    excel,                      // type for application/vnd.ms-excel is "excel"
    exe,                        // msdos executable file
    flv,
    gif,
    heic,
    html5,                      // text/html Mime type
    img,
    ini,
    jar,
    java,
    jpeg,
    js,
    json,
    mov,
    mkv,
    mp3,
    mp4,
    pdf,
    png,
    ppt,                        // PowerPoint Document
    pptx,                       // Open XML PowerPoint Document
    python,                     // Python source
    rar,
    rtf,                        // Rich Text Format
    solid,
    srt,                        // Subtitle file
    svg,
    swf,
    tar,
    /**
     * Both text and txt exist as separate constants.
     */
    text,
    txt,
    /**
     * The type to use when a file's type cannot be determined.
     */
    unknown,                    // not supported or can't be identified
    url,                        // internet shortcut (internet explorer)
    wav,
    wmv,
    xls,                        // old excel format
    xlsx,                       // Open XML excel document
    zip,
    xml,
    key,                        // security key
    pem,                        // base64 file
    der,                        // binary cryptographic file
    octet,                      // arbitrary binary data
    starBundle,
    directory,
    tiff,
}
