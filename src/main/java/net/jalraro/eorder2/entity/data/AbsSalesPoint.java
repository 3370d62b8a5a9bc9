package net.jalraro.eorder2.entity.data;

public abstract class AbsSalesPoint extends Entity {
}
