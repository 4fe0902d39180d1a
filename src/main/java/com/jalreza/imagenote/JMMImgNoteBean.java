package com.jalreza.imagenote;

import java.util.ArrayList;
import java.util.List;

/**
 * The marks of one photo.
 */
public class JMMImgNoteBean {
    public List<JMMNoteBean> notes = new ArrayList<JMMNoteBean>();
}
