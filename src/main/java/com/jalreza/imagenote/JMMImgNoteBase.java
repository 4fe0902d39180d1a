package com.jalreza.imagenote;

/**
 * What a touch hits on a mark: nothing, its start, its end, or the mark as a whole.
 */
public interface JMMImgNoteBase {
    String HIT_NONE = "hit_none";
    String HIT_START = "hit_start";
    String HIT_END = "hit_end";
    String HIT_MOVE = "hit_move";
}
