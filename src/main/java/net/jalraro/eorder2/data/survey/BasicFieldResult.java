package net.jalraro.eorder2.data.survey;

/**
 * A field result that holds its value as given; the empty constructor gives a null result.
 */
public class BasicFieldResult<T> implements FieldResult<T> {

    private final T result;

    public BasicFieldResult() {
        this(null);
    }

    public BasicFieldResult(T result) {
        this.result = result;
    }

    @Override
    public T getResult() {
        return result;
    }
}
