package com.brivenor.eso.parser;

import com.brivenor.eso.obj.Question;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Reads the "questions" array of methodcall=ecmtest, in Question's and Answer's field names:
 * [{"id":1,"questiontext":"...","answers":[{"id":1,"answer":"...","correct":true}, ...]}, ...].
 */
public class QuizParser {

    public ArrayList<Question> parseJson(JsonArray questions) {
        return new Gson().fromJson(questions, new TypeToken<ArrayList<Question>>() {}.getType());
    }
}
