package net.jalraro.eorder2.data;

public class PhotosMetaData {
}
