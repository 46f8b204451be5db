package norrolio.gameconsole.core.repositories;

import java.util.Map;

import norrolio.gameconsole.core.models.Application;

/**
 * Named float values kept per application.
 */
public interface ICloudVariableRepository {
    /**
     * True when a value is stored under the key; queryCloudValue throws where this is false.
     */
    boolean hasCloudValue(Application app, String key);

    /** @throws IllegalArgumentException when the application holds no value under the key */
    float queryCloudValue(Application app, String key);

    void storeCloudValue(Application app, String key, float value);

    /**
     * Every key of the application with its value; empty when it has none.
     */
    Map<String, Float> getAllCloudValues(Application app);

    /** Stores every entry, keeping the application's other values. */
    void bulkUpdate(Application app, Map<String, Float> values);
}
