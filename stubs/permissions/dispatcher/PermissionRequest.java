// Stand-in for the PermissionsDispatcher library, which no registry here serves: a request that
// the rationale lets go on.
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();
}
