package app.host;

// Whether the activity reported that it is fully drawn; read and written under lock.
public final class DrawReporter {
    public final Object lock = new Object();
    public boolean reported;
}
