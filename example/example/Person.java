/*
 * Plain bean with a name and a friend reference; the friend link lets two instances form the cycle
 * that the example and the tests store.
 */
package example;

/**
 * 例で保存するJavaBeans。
 */
public class Person {
	private String name;
	private Person friend;
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Person getFriend() {
		return friend;
	}
	public void setFriend(Person friend) {
		this.friend = friend;
	}
}
