/*
 * Captures the generic type Map<PalmType, ? extends LineType> so Gson can deserialize saved palm
 * patterns.
 */
package app.palm;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

public final class PatternTypeToken extends TypeToken<Map<PalmType, ? extends LineType>> {
}
