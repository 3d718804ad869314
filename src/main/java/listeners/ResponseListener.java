package listeners;

import command.ServiceError;

/** Result callback of a device command. */
public interface ResponseListener<T> {
    void onSuccess(T object);

    void onError(ServiceError error);
}
