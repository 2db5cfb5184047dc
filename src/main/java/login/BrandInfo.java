/*
 * Holds the brand string that LoginUiFactory inserts into login-page text.
 */
package login;

public class BrandInfo {
    public String brand;

    public BrandInfo(String brand) {
        this.brand = brand;
    }
}
