/*
 * Extends Login with a master flag and a set of three permission flags (loading, publishing,
 * unpublishing). setRights replaces the whole Rights object on each call, building it through
 * chained setters that return the same instance. getRights returns null until setRights has been
 * called.
 */
package tr.com.torterix.iu.auzef.pojo;

public class AcademicLogin extends Login {
    private boolean master;
    private AcademicLogin.Rights rights;
    public AcademicLogin(String username, String password, String type) {
        super(username, password, type);
    }


    public void setRights(boolean unpublishing, boolean publishing , boolean loading) {
        // The parameters come in the order unpublishing, publishing, loading, and each goes to its
        // matching setter. Callers must keep that order, since all three are booleans and a swap
        // would still compile.
        rights =  new AcademicLogin.Rights().setUnpublishing(unpublishing).setPublishing(publishing).setLoad(loading);
    }

    public AcademicLogin.Rights getRights() {
        return rights;
    }

    public void setMaster(boolean master) {
        this.master = master;
    }

    public boolean isMaster() {
        return master;
    }

    /**
     * Rights is a non-static inner class, so each instance is bound to the AcademicLogin that
     * created it.
     */
    public class Rights {
        private   boolean loading;
        private   boolean publishing;
        private   boolean unPublishing;

        public  AcademicLogin.Rights setUnpublishing(boolean unPublishing) {
            this.unPublishing = unPublishing;
            return  this;
        }

        public  AcademicLogin.Rights setPublishing(boolean publishing) {
            this.publishing = publishing;
            return this;
        }

        public  AcademicLogin.Rights setLoad(boolean loading) {
            this.loading = loading;
            return this;
        }

        public boolean isUnpublishing() {
            return unPublishing;
        }

        public boolean isPublishing() {
            return publishing;
        }

        public boolean isLoading() {
            return loading;
        }
    }
}
