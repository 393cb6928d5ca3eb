package server;
// The project's server stand-in for tests and the launcher: one API endpoint.

public interface Endpoint {
    Object handle(Call c) throws Exception;
}
