package app.update.data;

import androidx.annotation.Keep;

import java.io.Serializable;

/**
 * A class a teacher picks a student from; passed back as the "classInfo" extra.
 */
@Keep
public class ClassInfo implements Serializable {
    public String className;
}
