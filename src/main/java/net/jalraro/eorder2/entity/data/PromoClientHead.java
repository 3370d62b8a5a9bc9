package net.jalraro.eorder2.entity.data;

/**
 * Plain holder with no JSON mapping. Fields may be null.
 */
public class PromoClientHead {
    public String salesPointId;     //ID точки продаж
    public String address;        //адрес клиента
    public String name;           //наименование клиента
}
