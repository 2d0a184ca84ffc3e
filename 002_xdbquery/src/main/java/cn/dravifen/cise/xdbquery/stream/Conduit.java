package cn.dravifen.cise.xdbquery.stream;

/**
 * The channel through which the evaluation thread hands items to the consumer.
 */
public class Conduit {
}
