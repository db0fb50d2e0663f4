/*
 * Small descriptor for an event type, carrying an id, name, type and metric type; only the name
 * can change after construction. equals and hashCode look at id and name alone, so instances that
 * differ only in type or metric type compare equal, and renaming one through setName changes its
 * hash.
 */
package com.jalberix.wialon_client.model;

public class ShortEvent {
    private final int id;
    private final String type;
    private final String metricType;
    private String name;

    public ShortEvent(int id, String name, String type, String metricType) {
        this.id = id;
        this.metricType = metricType;
        this.name = name;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMetricType() {
        return metricType;
    }

    public String getType() {
        return type;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int hashCode(){
        final int prime = 3;
        // For example, id 7 with a null name gives (51 + 7) * 3 + 0 = 174.
        int result = 51 + id;
        result = prime * result + (name == null ? 0 : name.hashCode());
        return result;
    }

    private int getHash(String string){
        return (string == null) ? 0 : string.hashCode();
    }

    @Override
    public boolean equals(Object obj){
        if (this == obj){
            return true;
        }
        if (obj == null){
            return false;
        }
        if (getClass() != obj.getClass()){
            return false;
        }

        ShortEvent c = (ShortEvent) obj;
        return !(id != c.id
                || !eqls(name, c.name));
    }

    private boolean eqls(Object a, Object b){
        return (a != null) ? a.equals(b) : b == null;
    }
}
