package pl.zalbeno.utils;

/**
 * Holds either a resource id or a value of type T. getResourceId() is null when it holds a value.
 */
public final class ResourceIdOrValue<T> {
    private final Integer mResourceId;
    private final T mValue;

    private ResourceIdOrValue(Integer resourceId, T value) {
        mResourceId = resourceId;
        mValue = value;
    }

    public static <T> ResourceIdOrValue<T> fromResourceId(int resourceId) {
        return new ResourceIdOrValue<T>(resourceId, null);
    }

    public static <T> ResourceIdOrValue<T> fromValue(T value) {
        return new ResourceIdOrValue<T>(null, value);
    }

    public Integer getResourceId() {
        return mResourceId;
    }

    public T getValue() {
        return mValue;
    }
}
